/* Stand-in for the host server's HttpResponse: the code, type and body of an answer, or how much a plug-in wrote itself. */
package myspeedserver.server;

public class HttpResponse
{
	public int code;
	public String type;
	public byte[] body;
	public int bytesWritten;

	public HttpResponse() { this(200); }

	public HttpResponse(int code) { this(code,"text/plain",new byte[0]); }

	public HttpResponse(int code, String type, String body) { this(code,type,body.getBytes()); }

	public HttpResponse(int code, String type, byte[] body)
	{
		this.code = code;
		this.type = type;
		this.body = body;
	}
}
