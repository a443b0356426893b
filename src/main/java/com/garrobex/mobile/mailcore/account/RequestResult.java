/*
 * Pairs a command with a count. isEmpty is true only when no command was given, whatever the
 * count.
 */
package com.garrobex.mobile.mailcore.account;

import com.garrobex.mobile.mailcore.command.BaseCommand;

public class RequestResult 
{
   public int getCount()
   {
       return count;
   }
   
   public BaseCommand getRequest()
   {
       return request;
   }
    
   BaseCommand request;
   int count;
   
   public RequestResult(BaseCommand req, int count)
   {
       this.request = req;
       this.count = count;       
   }
   
   public boolean isEmpty()
   {
       if(request == null)
           return true;
           
       return false;
       
   }
}
