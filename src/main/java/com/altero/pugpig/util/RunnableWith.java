/*
 * A callback that takes one argument of type T.
 */
package com.altero.pugpig.util;

public interface RunnableWith<T> {
	public void run(T t);
}
