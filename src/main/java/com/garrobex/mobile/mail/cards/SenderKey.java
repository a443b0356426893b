/*
 * Identifies a sender by account and name for use as a map or set key. equals matches the same
 * account id and a case-insensitive name, and hashCode folds case per character so that names
 * differing only in case hash alike. The tag takes no part in either.
 */
package com.garrobex.mobile.mail.cards;

import com.garrobex.mobile.mailcore.account.Account;

public class SenderKey
{
	String name;
	Account acct;
	String tag;
	
	public SenderKey(Account acctIn, String nameIn)
	{
		acct = acctIn;
		name = nameIn;
	}

	public String getName()
	{
		return name;
	}	
	
	public Account getAccount()
	{
		return acct;
	}	
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public boolean equals(Object o) 
	{
		boolean retval = false;
		
		if ( (null != o) && (o instanceof SenderKey) )
		{
			SenderKey other = (SenderKey)o;	
			
			if ( (other.getAccount() != null) && (acct.getAccountId() == other.getAccount().getAccountId() ) 
					&& name.equalsIgnoreCase(other.getName()))
			{
				retval = true;
			}
		}
		return retval;
	}

	@Override
	public int hashCode()
	{
		int h = 0;
		if (name != null)
		{
			for (int i = 0; i < name.length(); i++)
			{
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
			}
		}
		return h;
	}
}
