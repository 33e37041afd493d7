/*
 * Request callbacks: onStart as a request begins, then onSuccess with the status and parsed model,
 * or onFailure with an error.
 */
package com.beldanix.service;

import com.beldanix.model.ErrorModel;

public interface ApiResponseInterface<T> {
	void onSuccess(int statusCode,T model);
	void onFailure(ErrorModel errorModel);
	void onStart();
}
