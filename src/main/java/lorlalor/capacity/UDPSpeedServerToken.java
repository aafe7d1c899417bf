/*
 * Pairs one IP's 20-character contact token string with the server that created it.
 */
package lorlalor.capacity;

class UDPSpeedServerToken {
	// members
	public String key;
	final UDPSpeedServer owner;

	public UDPSpeedServerToken(UDPSpeedServer serv, String sKey) {
		this.owner = serv;
		this.key = sKey;
	}
}
