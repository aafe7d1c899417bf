/* Stand-in for the host server's IPoke: marks a client that ClientAssassin pokes (its poke() method). */
package myspeedserver.server;

public interface IPoke
{
}
