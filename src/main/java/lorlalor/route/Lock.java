package lorlalor.route;

/**
 * An object to synchronise and wait on.
 */
public class Lock
{
}
