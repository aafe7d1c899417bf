package lorlalor.route;

/**
 * Told of each reply to the pings it sent.
 */
public interface IPingReply
{
	public void gotPingReply(PingReply reply);
}
