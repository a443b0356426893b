/*
 * Holds a card type's code, group, display name, priority, rank and key. The five-argument
 * constructor derives the key from the code as "-" plus the code, so code 11 gets key "-11".
 */
package com.garrobex.mobile.mail.cards;

public class CardType {
	public String name;
	public int priority;
    public int group;
    public int rank;
    public String key;
	
	/**
	 * Package-private; code outside the package reads it only through getCode.
	 */
	int code;
	
	public CardType(int code, int group, String name, int priority, String key, int rank)
	{
		this.code = code;
		this.name = name;
		this.priority = priority;
        this.key = key;
        this.rank = rank;
        this.group = group;
	}

    public CardType(int code, int group, String name, int priority, int rank)
    {
        this(code, group, name, priority, "-" + code, rank);
    }

    public String getKey() {
        return key;
    }

    public int getCode(){
        return code;
    }

    public String getName(){
        return name;
    }

	public int getPriority() {
		return priority;
	}

    public int getRank(){
        return rank;
    }

    public int getGroup(){
        return group;
    }


}
