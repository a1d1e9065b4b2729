package com.solvalor.barcelona.persistence;

/** Base of the model classes' factories; each subclass supplies createFromJSON. */
public abstract class AbstractFromJSONFactory<T> implements FromJSONFactory<T> {
}
