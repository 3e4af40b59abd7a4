/*
 * Callback that FileInputCarrier gives each parsed Response of type R.
 */
package com.rendalix.spi.transport.file;

import com.rendalix.common.Response;

public interface ResponseHandler<R extends Response> {

	public void handleResponse(R response);
}
