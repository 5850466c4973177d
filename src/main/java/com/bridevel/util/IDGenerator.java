/*
 * Source of int ids; SynMemIDGenerator is an in-memory synchronized implementation.
 */
package com.bridevel.util;

public interface IDGenerator
{
	public int nextId();
}
