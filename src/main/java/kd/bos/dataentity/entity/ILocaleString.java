package kd.bos.dataentity.entity;

/**
 * A text held per language.
 */
public interface ILocaleString {
}
