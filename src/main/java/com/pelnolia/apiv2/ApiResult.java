package com.pelnolia.apiv2;

public class ApiResult {
	private int httpStatus;
	private String response;
	
	public ApiResult(int status, String response) {
		this.setHttpStatus(status);
		this.setResponse(response);
	}
	/**
	 * @param httpStatus the httpStatus to set
	 */
	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}
	/**
	 * @return the httpStatus
	 */
	public int getHttpStatus() {
		return httpStatus;
	}
	/**
	 * @param response the response to set
	 */
	public void setResponse(String response) {
		this.response = response;
	}
	/**
	 * @return the response
	 */
	public String getResponse() {
		return response;
	}
	
}
