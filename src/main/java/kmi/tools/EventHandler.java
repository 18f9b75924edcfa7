package kmi.tools;

/**
 * Interface for user or plugin specified event handler
 */
public interface EventHandler
{
	/**
	 * Method called when an event is delivered to the associated
	 * event subscriber lists. The event handler should examines the
	 * event parameter and decide what to do with the event.
	 * @param event the event
	 */
	void handle(NamedEvent event);
}
