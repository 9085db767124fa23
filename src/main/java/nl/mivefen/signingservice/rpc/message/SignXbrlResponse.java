/*
 * Response that adds the signed XML as text and a Token to EmptyResponse; its public type field
 * starts as signXbrlResponse in every instance.
 */
package nl.mivefen.signingservice.rpc.message;

import nl.mivefen.signingservice.rpc.message.entity.Token;

public class SignXbrlResponse extends EmptyResponse {
	
	public String type = "signXbrlResponse";
	private String dataXml;
	private Token token;

	public String getDataXml() {
		return dataXml;
	}
	public void setDataXml(String dataXml) {
		this.dataXml = dataXml;
	}

	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}
	
}
