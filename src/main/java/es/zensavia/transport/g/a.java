package es.zensavia.transport.g;

/**
 * Clase junto a la que se buscan los recursos de esquema.
 */
public class a {
}
