package com.fendenex.common.protocol.snmp.svc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * This class wraps a Vector of VariableBindings so it is easier to use.
 */
public class SnmpVarBindList {

	/**
	 * Use this method instead of the default constructor. This guarantees that the return object
	 * has the bindings vector initialized.
	 * 
	 * @return
	 */
	public static SnmpVarBindList makeEmptyVarBindList()
	{
		// Returns a list whose bindings vector is non-null, so add(), clear() and the getters act
		// on it instead of silently doing nothing.
		return new SnmpVarBindList();
	}
	
	private Vector<VariableBinding> bindings;
	
	SnmpVarBindList()
	{
		bindings = new Vector<VariableBinding>();
	}

	SnmpVarBindList(List<? extends VariableBinding> obj)
	{
		bindings = new Vector<VariableBinding>(obj);
	}
	
	SnmpVarBindList(Collection<? extends VariableBinding> obj)
	{
		bindings = new Vector<VariableBinding>(obj);
	}

	/**
	 * Keeps the caller's vector itself, so later changes through either reference show in both; a
	 * null vector here leaves every add() and clear() a no-op and size() at 0.
	 */
	public SnmpVarBindList(Vector<VariableBinding> var_bindings)
	{
		this.bindings = var_bindings;
	}

	/**
	 * This method guarantees that every variable binding in the list is an exception. 
	 * @return TRUE if every var binding is an exception
	 */
	public boolean isAllException()
	{
		// An empty list is reported as not all-exception, because the flag only turns true inside
		// the loop.
		boolean isException = false;
		
		if(size()>0)
		{
			for(int i=0;i<this.size();i++)
			{
				if(!isException(i))
				{
					isException=false;
					break;
				}
				else{
					isException=true;
				}
			}
		}
		
		return isException;
	}
	
	/**
	 * If there is one or more variable bindings that are exceptions, this method returns these exceptions in string format 
	 * in a list format. If there are no exceptions the an empty string is returned.
	 * @return
	 */
	public String getExceptionsAsString()
	{
		// The list is created lazily, so a list with no exceptions yields "" rather than "[]".
		List<VariableBinding> exceptions = null;
		
		if(size()>0)
		{
			for(int i=0;i<this.size();i++)
			{
				if(isException(i))
				{
					if(exceptions==null)
					{
						exceptions = new ArrayList<VariableBinding>();
					}
					
					exceptions.add(getBindingAt(i));
				}
			}
		}
		
		return (exceptions==null) ? "" : exceptions.toString();
	}
	
	/**
	 * Returns true if at the specified index, the variable is an exception.
	 * @param i
	 * @return
	 */
	public boolean isException(int i)
	{
		// getBindingAt returns null for an out-of-range index, so such an index counts as not an
		// exception instead of throwing.
		return getBindingAt(i)!=null && getBindingAt(i).isException();
	}
	
	/**
	 * Returns an [exception] message for the variable binding at the specified index. 
	 * If the variable is not an exception, null is returned.
	 * 
	 * @param i
	 * @return
	 */
	public String getExceptionMessage(int i)
	{
		String exceptionMessage = null;
		
		if(isException(i))
		{
			exceptionMessage = getBindingAt(i).getVariable().toString();
		}
		
		return exceptionMessage;
	}
	
	public int size()
	{
		int size = 0;
		
		if(bindings != null)
		{
			size = bindings.size();
		}
		
		return size;
	}
	
	@Override
	public String toString() 
	{
		String str = "null";
		
		if(bindings!=null)
		{
			str = bindings.toString();
		}
		
		return str;
	}
	
	/**
	 * This is hear to give you a method to check your var bind lists for "closeness" to another list of the same length.
	 * 
	 * This method is in no way intended to be a replacement for the equals(Object) method.
	 * 
	 * This class defines two VarBindLists to be equivalent under the following conditions:
	 * 
	 * 		(a) They are the same length.
	 * 		(b) If they are the same length, then the oids and the string values in each respective bindings in both lists are the same.
	 * 
	 * @param obj - Another list object
	 * @return - TRUE if they are 'equivalent' and false otherwise.
	 */
	public boolean equivalent(Object obj)
	{
		boolean equals=false;
		
		if(!(obj instanceof SnmpVarBindList))
		{
			return equals;
		}
		
		SnmpVarBindList bindList = (SnmpVarBindList)obj;
		
		// Different lengths fail at once; two lists that are both empty or both without a vector
		// compare as equivalent.
		if(size() != bindList.size())
		{
			return equals;
		}
		
		equals=true;
		
		for(int i=0;i<size();i++)
		{
			// getOidAt and getStringValueAt return "" rather than null, so equals() here is never
			// called on null.
			boolean oidEqual = this.getOidAt(i).equals(bindList.getOidAt(i));
			
			if(!oidEqual)
			{
				equals=false;
				break;
			}
			else
			{
				boolean valueEqual = this.getStringValueAt(i).equals(bindList.getStringValueAt(i));
				
				if(!valueEqual)
				{
					equals=false;
					break;
				}
			}
		}
		
		return equals;
	}
	
	/**
	 * Insert a variable binding at the given position
	 * @param index
	 * @param b
	 */
	public void add(int index, VariableBinding b)
	{
		if(bindings!=null)
		{
			bindings.add(index, b);
		}
	}
	
	/**
	 * Add a variable binding to the end of the list
	 * @param b
	 */
	public void add(VariableBinding b)
	{
		if(bindings!=null)
		{
			bindings.add(b);
		}
	}
	
	/**
	 * Add a binding of the given oid and object's variable to the end of the list
	 * @param oid
	 * @param obj
	 */
	public void add(String oid, SnmpObject obj)
	{
		if(bindings!=null)
		{
			// obj must not be null; the OID is built from the string as given, with no
			// normalizing.
			VariableBinding binding = new VariableBinding(new OID(oid), obj.getVar());
			bindings.add(binding);
		}
	}
	
	public void append(SnmpVarBindList list)
	{
		if(bindings==null)
		{
			// Takes the other list's vector itself rather than a copy, so both lists then share
			// one vector.
			this.bindings = list.getBindings();
		}
		else
		{
			this.bindings.addAll(list.getBindings());
		}
	}
	
	public void append(Vector newBindings)
	{
		if(bindings==null)
		{
			// Raw vector: elements are not checked to be VariableBindings, and with no vector of
			// its own this list adopts the argument itself.
			this.bindings = newBindings;
		}
		else
		{
			this.bindings.addAll(newBindings);
		}
	}
	
	public void clear()
	{
		if(bindings!=null)
		{
			bindings.clear();
		}
	}
	
	/**
	 * Tells you whether or not the provided index is valid for this list
	 * 
	 * @param index
	 * @return
	 */
	public boolean indexIsValid(int index)
	{
		boolean valid=false;
		
		final int number = this.size();
		
		// Valid means 0 <= index < size(); a null vector gives size 0, so no index is valid then.
		if( (number==0) || (index<0) )
		{
			valid = false;
		}
		else if(index >= number)
		{
			valid = false;
		}
		else
		{
			valid = true;
		}
		
		return valid;
	} 
	
	public Vector<VariableBinding> getBindings()
	{
		return bindings;
	}
	
	public Variable getVarAt(int i)
	{
		if(!indexIsValid(i))
		{
			return null;
		}
		
		return bindings.get(i).getVariable();
	}
	
	public VariableBinding getBindingAt(int i)
	{
		if(!indexIsValid(i))
		{
			return null;
		}
		
		return bindings.get(i);
	}

	public SnmpObject getSnmpObjectAt(int i)
	{
		Variable var = getVarAt(i);
		
		// An invalid index gives a null variable, which is still passed to SnmpObject.
		SnmpObject obj = new SnmpObject(var);
		
		return obj;
	}
	
	public String getStringValueAt(int i)
	{
		String value = "";
		
		Variable var = getVarAt(i);
		
		if(var != null)
		{
			value = var.toString();
		}
		
		return value;
	}
	
	public String getValueAt(int i, boolean numericThenStr)
	{
		String value = "";
		
		Variable var = getVarAt(i);
		
		// Checked first so getSnmpObjectAt is only reached for a valid index, and an invalid one
		// returns "".
		if(var!=null)
		{
			SnmpObject obj = getSnmpObjectAt(i);
			
			value = obj.getValue(numericThenStr);
		}
		
		return value;
	}
	
	public String getOidAt(int i)
	{
		String oid = "";
		
		if(!indexIsValid(i))
		{
			return oid;
		}
		
		oid = bindings.get(i).getOid().toString();
		
		return oid;
	}
}
