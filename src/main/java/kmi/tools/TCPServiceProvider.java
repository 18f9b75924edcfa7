/*
 * Receives each connection that TCPServer accepts, as a connected SimpleSocket, one call per
 * connection.
 */
package kmi.tools;

public interface TCPServiceProvider {
   public void provideService(SimpleSocket socket);
}
