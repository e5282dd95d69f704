/*
 * Loads the hooks' implementation by reflection on first use and gives every later caller the same
 * instance.
 */
package com.calvodex.sdpod.v3api.interfaces;

/**
 * Gives the program's implementation of the framework's hooks, loaded by name once.
 */
public final class ApiInterfaceUtil
{
	private static final String IMPLEMENTATION = "com.calvodex.servicedesk.v3api.impl.ApiImpl";
	private static volatile ApiInterface instance;

	private ApiInterfaceUtil()
	{
	}

	public static ApiInterface getApiInterfaceImpl()
	{
		// Double-checked locking: volatile makes the built instance visible to other threads, and
		// a failed load throws IllegalStateException and leaves instance null, so the next call
		// tries again.
		if (instance == null) {
			synchronized (ApiInterfaceUtil.class) {
				if (instance == null) {
					try {
						instance = (ApiInterface) Class.forName(IMPLEMENTATION).getDeclaredConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return instance;
	}
}
