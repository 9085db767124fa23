package nl.mivefen.signingservice.rpc.message;

/**
 * Base of the responses: carries the error message of a request that failed, and nothing when it
 * succeeded.
 */
public class EmptyResponse {

	private String error;

	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
}
