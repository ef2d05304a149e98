/*
 * Base for every tree node; getAdapter here always returns null.
 */
package com.huawei.cloud.servicestage.eclipse.models;

import org.eclipse.core.runtime.IAdaptable;

public class TreeNode implements IAdaptable {
	@Override
	public <T> T getAdapter(Class<T> key) {
		return null;
	}
}
