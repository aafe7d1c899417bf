package lorlalor.route;

/**
 * Called back by a Timer each time its interval passes.
 */
public interface ITimer
{
	public void timerExpired(Timer timer);
}
