package kmi.tools;

//------------------------ class NamedEvent ----------------------------------
// An event identified by name, carrying its source and optional data.
//
public class NamedEvent
{
	protected String	_name		= null;
	protected Object	_source		= null;
	protected Object	_data		= null;

	public NamedEvent(String name, Object source, Object data)
	{
		_name		= name;
		_source		= source;
		_data		= data;
	}

	/*
	 * Members
	 */
	public String getName()
	{	return(_name); }

	public Object getSource()
	{	return(_source);	}

	public Object getData()
	{	return(_data);	}

	//--------------------------------------------------------------------------
	/*
	 * Methods override Object
	 */
	public String toString()
	{
		String	s	= _name;
		// Only the name is shown when there is no data. The source never appears.
		if (_data != null)
			s	+= ", " + _data.toString();
		return(s);
	}
}
