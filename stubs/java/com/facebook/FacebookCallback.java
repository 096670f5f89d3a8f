/*
 * This interface lacks the SDK's onError method.
 */
package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookCallback: how the sign-in stand-in answers.
 */
public interface FacebookCallback<T> {

	void onSuccess(T result);

	void onCancel();
}
