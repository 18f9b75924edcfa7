package kmi.tools;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Event manager. Keeps a list of subscribers for each event name.
 * <P><H4> How to use</H4>
 * Client registers for an event by calling <code>subscribe()</code>.
 *  Then the client can call publish to fire events.
 *  A default instance is available as <code>Global</code>.
 * @see kmi.tools.EventSubscribers for more details
 */
public class EventMgr
{
	/**
	 * Maps each event name to its EventSubscribers. It is only accessed under its own lock.
	 */
	private Hashtable _allSubscribersList = new Hashtable();

	/**
	 * add a message handler to the specified event subscriber list
	 * @param fullEventName the event name
	 * @param handler the subscriber
	 */
	public final void subscribe(String fullEventName, 
			EventHandler handler)
	{
		synchronized (_allSubscribersList) 
		{
			EventSubscribers subscribers;
			subscribers = (EventSubscribers) _allSubscribersList.get(fullEventName);
			if (subscribers != null)
			{
				if (handler != null)
					subscribers.add(handler);
			}
			else
			{
				// A null handler still creates an empty list for the name.
				EventSubscribers subs = new EventSubscribers();
				if (handler != null)
					subs.add(handler);
				_allSubscribersList.put(fullEventName, subs);
			}
		} // synchronized
	}

	/**
	 * remove a message handler from the event subscriber list
	 * @param fullEventName the event name
	 * @param handler the subscriber
	 */
	public final void unsubscribe(String fullEventName, EventHandler handler)
	{
		synchronized (_allSubscribersList) 
		{
			EventSubscribers subscribers;
			subscribers = (EventSubscribers) _allSubscribersList.get(fullEventName);
			if (subscribers != null)
				subscribers.remove(handler);
		} // synchronized
	}

	/**
	 * Get the list of subscribers to the event, creating an empty one if needed
	 * @param fullEventName the event name
	 * @return the subscriber list
	 */
	public final EventSubscribers getSubscribers(String fullEventName)
	{
		// Never returns null. Asking for an unknown name registers an empty list for it, so
		// publishing to any name adds that name.
		synchronized (_allSubscribersList) 
		{
			EventSubscribers subs;
			subs = (EventSubscribers) _allSubscribersList.get(fullEventName);
			if (subs == null)
			{
				subs = new EventSubscribers();
				_allSubscribersList.put(fullEventName, subs);
			}
			return subs;
		} // synchronized
	}


	/**
	 * Deliver an event to a list of event subscribers.
	 * @param event the event to be published
	 * @param subscribers the list of subscribers
	 */
	public final void publish(NamedEvent event, EventSubscribers subscribers)
	{
		// Handlers run synchronously in the caller's thread, under the list's lock rather than the
		// manager's lock.
		subscribers.deliver(event);
	}

	/**
	 * publish this event.
	 * @param event the event to be published
	 */
	public final void publish(NamedEvent event)
	{
		EventSubscribers subscribers = getSubscribers(event.getName());
		// Always true, because getSubscribers creates a list when none exists.
		if (subscribers != null)
			publish(event, subscribers);
	}

	/**
	 * publish an event with the given name.
	 * @param event the name of the event to be published
	 */
	public final void publish(String event)
	{
		if (getSubscribers(event) != null)
		{
			NamedEvent e = new NamedEvent(event, null, null);
			publish(e, getSubscribers(e.getName()));
		}
	}

	/**
	 * publish an event with the given name to a list of subscribers.
	 * @param event the name of the event to be published
	 * @param subscribers the list of subscribers
	 */
	public final void publish(String event, EventSubscribers subscribers)
	{
		publish(new NamedEvent(event, null, null), subscribers);
	}

	/**
	 * Get a list of event categories
	 * @return the list of event names in this EventMgr
	 */
	public String toString()
	{
		synchronized (_allSubscribersList) 
		{
			StringBuffer out = new StringBuffer();
			String key;
		
			Enumeration e = _allSubscribersList.keys();

			while (e.hasMoreElements())
			{
				key = (String) e.nextElement();
				// Re-enters the lock already held, which Java monitors allow. The key already
				// exists, so nothing is inserted while the keys are being enumerated.
				EventSubscribers subscribers = getSubscribers(key);
				out.append(key);
				out.append(": ");
				out.append(subscribers.size());
				out.append(Misc.EOL);
			}
			return out.toString();
		}
	}

	/**
	 * Clear all event categories and associated subscribers, releasing all
	 * subscriber handlers.
	 */
	public final void clear()
	{
		synchronized (_allSubscribersList) 
		{
			// Lists handed out earlier still hold their handlers, but they are no longer reachable
			// by name.
			_allSubscribersList.clear();
		}
	}

	/**
	 * Default global event manager.
	 */
	public static final EventMgr Global = new EventMgr();
}
