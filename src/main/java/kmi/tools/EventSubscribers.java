package kmi.tools;

/**
 * Container for a array of event subscribers. All member
 * except <code>getCopy()</code> and <code>size()</code> is non-public.
 * 
 */
public class EventSubscribers
{
	private int _size = 0;
	private EventHandler[] _subscribers = null;

     /**
      * Default Contructor.
      */
	public EventSubscribers()
	{
	  // Start with 4 elements to pre-allocate
		_subscribers = new EventHandler[4];
	}
	
	/**
	 * Return a copy of the subscriber list. This is the public member.
	 * @return the copy
	 */
	public final synchronized EventSubscribers getCopy()
	{
		// Gives a snapshot that stays unchanged by later add or remove calls.
		EventSubscribers copy = new EventSubscribers();
		for (int i = 0; i < _size; i++)
			copy.add(_subscribers[i]);
		return copy;
	}

     /**
      * Get subscriber count
      * @return the number of subscribers
      */
	public final synchronized int size()
	{
		return _size;
	}

	/**
	 * Add a subscriber to the subscriber list. This is non-public object method.
	 * Duplicates are ignored
	 * @param handler the subscriber
	 */
	final synchronized void add(EventHandler handler)
	{
		if (handler == null)
			return;
		
		// Check for duplicates
		for (int i=0; i<_size; i++)
		{
			// Duplicates are compared by identity, not by equals().
			if (_subscribers[i] == handler)
				return;
		}

		if (_size < _subscribers.length)
		{
			_subscribers[_size] = handler;
			_size++;
		} 
		else   // Gotta allocate a new array
		{
			EventHandler[] tmpArray = _subscribers;
			// Capacity doubles as needed: 4, 8, 16, and so on.
			_subscribers = new EventHandler[2*tmpArray.length];
			for (int i = 0; i < tmpArray.length; i++)
				_subscribers[i] = tmpArray[i];
			_subscribers[_size] = handler;
			_size++;
		}
	}

	/**
	 * Remove a subscriber to the subscriber list
	 * @param handler the subscriber
	 */
	final synchronized void remove(EventHandler handler)
	{
		if (handler == null)
			return;
		
		for (int i = 0; i < _size; i++)
			if (_subscribers[i] == handler)
			{
				_size--;
				// Shifting left keeps the remaining subscribers in their delivery order.
				for (int j = i; j < _size; j++)
					_subscribers[j] = _subscribers[j+1];
				// Clears the freed slot so the removed handler is not kept reachable.
				_subscribers[_size] = null;
				break;   // there should be only one matching client
			}
	}

	/**
	 * Deliver an event to all subscribers in this subscribers list
	 *	@param event the event to be sent
	 */
	final synchronized void deliver(NamedEvent event)
	{
		// Handlers run while this list is locked, so add and remove calls from other threads wait
		// until delivery ends.
		for (int i = 0; i < _size; i++)
			_subscribers[i].handle(event);
	}

}
