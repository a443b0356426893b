/*
 * Prefetches mail in the background: it queues commands that fetch an account's inbox list,
 * message bodies and conversation messages, and it handles their results as their listener.
 * preloadInbox starts an inbox list command. When that result arrives, onCommandResult asks for
 * the listed messages' bodies through requestMessages and checks conversation counts through
 * requestListByCid. Both split their input into pages of 30 and pass each page to a synchronized
 * worker that queries the local provider, so only missing bodies, or conversations with fewer
 * local messages than the server reports, are requested. pendingBodies, pendingCids and
 * inboxRequests stop duplicate requests and are cleared as results come back.
 */
package com.garrobex.mobile.mailcore.account;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.R;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.cache.CardsHelper;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.command.GetIcsDataCommand;
import com.garrobex.mobile.mailcore.command.GetMailInfoCommand;
import com.garrobex.mobile.mailcore.command.GetMessageCommand;
import com.garrobex.mobile.mailcore.command.GetMessageListCommand;
import com.garrobex.mobile.mailcore.command.GetMessagesByCidCommand;
import com.garrobex.mobile.mailcore.command.ListCardThreadMessagesCommand;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class LazyLoaderHelper implements BaseCommand.CommandListener
{
    /**
     * Receives the result of the list command (id 34) and of command id 82, which are forwarded
     * from onCommandResult with the same arguments.
     */
    public interface ResultListener 
    {
        public void onResult(BaseCommand req, boolean result, int errorCode, String tag, String value);
    }
    
    /**
     * Set in the constructor from Utils.isLowRamDevice. When it is true, conversation results
     * (command 38) do not lead to body prefetching.
     */
    boolean isAvailable = false;
    
    /**
     * Holds (account id, cid) pairs that have a GetMessagesByCidCommand in flight.
     * doRequestListByCid adds a pair before it enqueues, and result 38 removes it, so a
     * conversation is never asked for twice at once.
     */
    HashSet<Pair<Integer, String>> pendingCids = new HashSet<Pair<Integer, String>>();
    
    @SuppressLint("UseSparseArrays")
    public HashSet<Pair<Integer, Integer>> pendingBodies = new HashSet<Pair<Integer, Integer>>();
    
    MailProvider session;
    
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, BaseCommand> inboxRequests = new HashMap<Integer, BaseCommand>();
    
    long lastSync = 0;
    
    HashMap<String, Integer> cidCounts = new HashMap<String, Integer>();
    HashMap<String, Integer> lidCounts = new HashMap<String, Integer>();
    
    /**
     * May be null; every call to it is guarded.
     */
    ResultListener listener;
    

    
    boolean pendingSync = false;
    int lastErrorCode;
    String lastTag;
    String lastValue;
   
    /**
     * The session supplies the context, online state, account manager and error handling that all
     * the request paths use.
     */
    public LazyLoaderHelper(MailProvider session, ResultListener listener)
    {
        this.listener = listener;
        this.session = session;
        
        isAvailable = Utils.isLowRamDevice(this.session.getContext());
    }
    
    /**
     * Runs on the calling thread and does nothing offline. It splits the map's keys into pages of
     * at most 30 and runs one synchronized query, and possibly one command, per page.
     */
    public void requestListByCid(final HashMap<String,Integer> cidCounts, final Account account)
    {
        if(!session.isOnline())
        {
            return;
        }
        
        final int size = cidCounts.size();
        final int pageLimit = 30;
        if (size > pageLimit) {
            int k = 0;
            int j = pageLimit;
            HashMap<String,Integer> tmp = new HashMap<String, Integer>();            
            // The keys are copied into a list so that pages can be cut by index. Their order is
            // whatever order the HashMap yields.
            List<String> keyArray = new ArrayList<String>(cidCounts.keySet());       
            while (true)
            {
                // tmp is reused for each page. This works because doRequestListByCid reads the map
                // only during the call and builds its own cid list for the command.
                tmp.clear();
                for (int i = k; i < j; i++)
                {
                    String cid = keyArray.get(i);
                    Integer count = cidCounts.get(cid);
                    tmp.put(cid, count);
                }
                int newj = Math.min(j + pageLimit, size);
                doRequestListByCid(tmp, account);
                
                // For 70 keys: page 0–29 gives newj 60, page 30–59 gives newj min(90,70)=70, and
                // page 60–69 gives newj 70. Since 70 < 70 is false, the loop stops with every key
                // sent once.
                if (j < newj && newj <= size)
                {
                    k = j;
                    j = newj;
                } else
                {
                    break;
                }
            }
        } else
        {
            doRequestListByCid(cidCounts, account);
        }
    }
    
    /**
     * With userThread true the work runs on the caller's thread; otherwise a new thread is started
     * for each call, and this method returns at once.
     */
    public void requestListByCid(final HashMap<String,Integer> cidCounts, final Account account, boolean userThread)
    {
        if(userThread)
        {
            requestListByCid(cidCounts, account);
        }
        else
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    requestListByCid(cidCounts, account);
                }
            });
            thread.start();
        }
    }
    
    /**
     * Synchronized, so pages from different threads query and update pendingCids one at a time.
     * Keys map a cid to the server's message count for that conversation.
     */
    private synchronized void doRequestListByCid(HashMap<String,Integer> cidCounts, Account account)
    {
        if(!session.isOnline())
            return;
        
        List<String> cidList = new ArrayList<String>(); 
        for(Map.Entry<String, Integer> entry : cidCounts.entrySet())
        {
            String cid = entry.getKey();      
            // Empty cids and cids starting with '-' are skipped and never queried or requested.
            if(!TextUtils.isEmpty(cid) &&  (cid.charAt(0) != '-'))
            {
                cidList.add(cid);
            }
        }
        if(cidList.size() <=  0)
            return;
        
        // Builds one "?" for each kept cid, for example "?,?,?" for three, so the cids are bound
        // as selectionArgs and not written into the SQL.
        StringBuilder placeholders = new StringBuilder();
        for(int i = 0; i < cidList.size(); i++)
        {
            if(i > 0)
            {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String[] selectionArgs = cidList.toArray(new String[cidList.size()]);
        String query = "select cid, count(*) as count from messages where cid in (";
        // The query returns one row per cid that has local messages for this account, with its
        // local row count, grouped by cid.
        query += placeholders.toString() + ") AND aid= + "+ account.getAccountId() +" group by cid order by cid desc";
        
        Cursor cursor = null;
        try 
        {
            // If the query throws, the error is logged and reported, the cursor stays null, and
            // this page requests nothing.
            cursor = session.getContext().getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null, query, selectionArgs, null);
        }
        catch (Exception e) 
        {
            Logger2.error("LazyLoaderHelper", " Exception while doRequestListByCid " + e.toString());
            ErrorReporter.getInstance().logException(e);
        }
        
        
        if (cursor != null)
        {
            if(cursor.moveToFirst())
            {
                int countIndex = cursor.getColumnIndex("count");
                int cidIndex = cursor.getColumnIndex("cid");
                List<String> cids = new ArrayList<String>();
                do 
                {
                    int localCount = cursor.getInt(countIndex);
                    String cid = cursor.getString(cidIndex);
                    // The remote count comes from the map passed in, looked up by the cid that the
                    // cursor returns.
                    int remoteCount = cidCounts.get(cid);
                    
                    // A conversation is requested only when the server count is higher. For
                    // example, remote 5 against local 3 requests it, and remote 3 against local 3
                    // does not. A cid with no local rows returns no row, so it is not requested
                    // here.
                    if(localCount < remoteCount)
                    {
                        
                        if(account!=null)
                        {
                            Pair<Integer, String> pair = new Pair<Integer, String>(account.getAccountId(), cid);
                            // A pair already pending from an earlier page or call is skipped. A
                            // new pair is added before the command is queued.
                            if(!pendingCids.contains(pair))
                            {
                                pendingCids.add(pair);
                                Logger2.debug("LazyLoaderHelper", "Requesting message list by cid=" + cid); 
                                cids.add(cid);
                            }                  
                        }
                    }
                }
                while(cursor.moveToNext()); 
                
                if(cids.size() > 0)
                {
                    // All conversations that this page selected go into one command. Its result is
                    // handled as command id 38.
                    CommandQueue.enqueue(session.getContext(), new GetMessagesByCidCommand(this, account, cids));
                } 
            }
            cursor.close();
        }
    };

    

    
    /**
     * Pages the entries 30 at a time with the same index scheme as requestListByCid, and passes
     * each page to doRequestMessages. Empty input and offline state return early.
     */
    private void requestMessages(List<Pair<String, Integer>> entries, int accountId, boolean userThread)
    {
        if(entries == null || entries.size() <= 0)
            return;
        
        if(!session.isOnline())
            return;
        
        final int pageLimit = 30;
        final int size = entries.size();
        if (size > pageLimit)
        {
            int k = 0;
            int j = pageLimit;
            List<Pair<String, Integer>> tmp = new ArrayList<Pair<String, Integer>>();
            while (true)
            {
                tmp.clear();
                for (int i = k; i < j; i++)
                {
                    Pair<String, Integer> className = entries.get(i);
                    tmp.add(className);
                }
                int newj = Math.min(j + pageLimit, size);
                doRequestMessages(tmp, accountId, userThread);
                
                if (j < newj && newj <= size)
                {
                    k = j;
                    j = newj;
                } else
                {
                    break;
                }
            }
        } else
        {
            doRequestMessages(entries, accountId, userThread);
        }
        
    }
    
    /**
     * With userThread true this runs on the caller's thread; otherwise the paging runs on a new
     * thread. Each entry's second value is used as a message lid.
     */
    public void requestMessages(final List<Pair<String, Integer>> entries, final int accountId, final boolean force, boolean userThread)
    {
        if(userThread)
        {
            requestMessages(entries, accountId, force);
        }
        else
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    requestMessages(entries, accountId, force);
                }
            }).start();
        }
    }
    /**
     * Synchronized against the other workers so that pendingBodies is checked and filled
     * atomically per page.
     */
    private synchronized void doRequestMessages(final List<Pair<String, Integer>> entries, final int accountId, final boolean force)
    {
        if(entries == null || entries.size() <= 0)
            return;
        
        if(!session.isOnline())
            return;
        
        HashSet<Integer> missing = new HashSet<Integer>();
        StringBuilder sb = new StringBuilder();
        // Joins the lids as integers into the SQL text. For entries with lids 12, 15 and 20 this
        // gives "12,15,20". The first lid has no leading comma.
        sb.append(entries.get(0).second);
        missing.add(entries.get(0).second);
        for(int i = 1; i < entries.size(); i++)
        {
            sb.append("," + String.valueOf(entries.get(i).second));
            missing.add(entries.get(i).second);
            
        }
        // Keeps only rows whose gid has no messagebody row for this account, so bodies already
        // stored are not fetched again.
        String query = "lid in (" + sb.toString() + ")" + " AND aid=?" + " AND (gid not in (select gid from messagebody where aid=?))";
        
        // Both "?" placeholders, for the message table and for the messagebody subquery, take the
        // account id.
        String[] selectionArgs = new String[] {String.valueOf(accountId), String.valueOf(accountId)};   
        
        Cursor cursor = null;
        
        try 
        {
            // Uses the projection that returns lid, gid and folder_name, which the loop below
            // reads to build each GetMessageCommand.
            cursor = session.getContext().getContentResolver().query(MailProviderContract.MessageColumns.updateUri, MailProviderContract.MessageColumns.lidGidFolderProjection, query, selectionArgs, null);
        }
        catch (Exception e) 
        {
            Logger2.error("LazyLoaderHelper", " Exception while doRequestMessage " + e.toString());
            ErrorReporter.getInstance().logException(e);
        }
        if (cursor != null)
        {
            if(cursor.moveToFirst())
            {
                do 
                {
                    int lid = cursor.getInt(cursor.getColumnIndex("lid"));
                    int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                    String folder = cursor.getString(cursor.getColumnIndex("folder_name"));
                    
                    Pair<Integer, Integer> pair = new Pair<Integer, Integer>(accountId, lid);
                    // A lid already pending for this account is skipped, so repeated lists for the
                    // same messages queue one body request.
                    if(!pendingBodies.contains(pair))
                    {
                        Logger2.debug("LazyLoaderHelper", "Requesting message body for lid:" + lid);                        
                        GetMessageCommand req =new GetMessageCommand(this, folder, lid, gid, session.getAccountManager2().findAccountById(accountId), null, true, session.isSelectAllMode());
                        
                        // The pair is recorded before the command is queued, so a second page or
                        // call made before the result sees it as pending.
                        pendingBodies.add(pair);
                        CommandQueue.enqueue(session.getContext(), req);
                    }
                    else
                    {
                        Logger2.debug("LazyLoaderHelper", "Not Requesting message body for lid:" + lid);
                    }
                    missing.remove(lid);                                   
                }
                while(cursor.moveToNext());  
                
               
            }
        }
        // The cursor is closed whether or not it had rows. A query that failed leaves nothing to
        // close.
        if (cursor != null)
            cursor.close();
    }
    

    
    @Override
    public void onCommandResult(BaseCommand req, boolean result, int errorCode, String tag, String value) 
    {
        // Results with errorCode -1000 are dropped entirely. No pending set is cleared and the
        // listener is not called.
        if(errorCode == -1000)
          return;
        
        // On failure, error code 2 for a request with a positive account id goes to the account
        // error handlers. Any other failure code goes to session.onCommandError. The per-command
        // handling below still runs.
        if(!result && errorCode == 2)
        {
            if(req.getAccountId() > 0)
            {
                session.recordAccountError(value);
                session.handleAccountError(req.getAccount(), value);
            }
        }
        else if(!result) 
           session.onCommandError(errorCode);
        
        // Dispatches by command id: 38 is GetMessagesByCidCommand, 3 is GetMessageCommand and 34
        // is GetMessageListCommand, as the casts show. Id 82 is only forwarded to the listener.
        switch(req.getCommandId()) 
        {
            case 38:
            
                List<String> cids = ((GetMessagesByCidCommand)req).getConversationIds();
             
                List<Pair<String,Integer>> messages = ((GetMessagesByCidCommand)req).getConversationCounts();
                
                SparseArray<CardsHelper.Card> cards = ((GetMessagesByCidCommand)req).getConversationsById();
                
                // Every cid of the request is released from pendingCids, success or not, under the
                // same lock that the request workers hold.
                for(String cid : cids)
                {
                    Pair<Integer, String> pair = new Pair<Integer, String>(req.getAccountId(), cid);
                    synchronized(this)
                    {
                        pendingCids.remove(pair);
                    }
                }   
                
                // Bodies are prefetched from conversation results only when the session has the
                // account collection flag and the device is not flagged low-RAM. The request then
                // runs on a new thread.
                if(messages != null && messages.size() > 0 && session.hasAccountCollectionFlag())
                {
                    if(!isAvailable)
                    {
                        // only sent, drafts and inbox messages are fetched
                        List<Pair<String, Integer>> filtered = new ArrayList<Pair<String, Integer>>();
                        for(Pair<String, Integer> entry : messages)
                        {
                           if (MailFolder.isSentName(entry.first) || MailFolder.isDraftsName(entry.first) || MailFolder.isInboxName(entry.first))
                           { 
                              filtered.add(entry);
                           }
                        }
                        if(filtered != null && filtered.size() > 0)
                        {
                            requestMessages(filtered, req.getAccountId(), false, false);
                        }
                    }
                }
                else if(pendingCids.size() ==0)
                {
                    if(inboxRequests.containsKey(req.getAccount().getAccountId()))
                    {
                        inboxRequests.remove(req.getAccount().getAccountId());  
                    }
                }
                // Cards returned with the conversations are saved for the account even when no
                // messages were returned.
                if(cards != null)
                {
                    session.saveCards(cards, req.getAccountId());
                }
                break;
            case 3:
                // The value returned by getCount() on the GetMessageCommand is used as the lid of
                // the fetched body.
                int lid = ((GetMessageCommand)req).getCount();
                Pair<Integer, Integer> pair = new Pair<Integer, Integer>(req.getAccountId(), lid);
                synchronized(this)
                {
                    if(pendingBodies.contains(pair))
                    {
                        Logger2.debug("LazyLoaderHelper", "Message Read=" + lid);
                        pendingBodies.remove(pair);
                    }
                }
                // Once no body requests are pending in any account, the inbox entry of this
                // result's account is dropped.
                if(pendingBodies.size() ==0)
                {
                    if(req.getAccount()!=null)
                    {
                        if(inboxRequests.containsKey(req.getAccount().getAccountId()))
                        {
                            inboxRequests.remove(req.getAccount().getAccountId());  
                        }                      
                    }
                }
                // A change notification is scheduled after each body result, successful or not.
                ChangeNotifier.getInstance(session.getContext()).scheduleNotify();

                // In select-all mode, the fetched message is passed on for an ICS data request.
                if(session.isSelectAllMode())
                {
                    
                    DraftInfo message = ((GetMessageCommand)req).getMessage();                    
                    dispatchSelectedMessage(req.getAccount(), message);
                }
                
                
                
                break;          

            case 34:
               
                // The list result, error code, tag and value are stored for later reference.
                pendingSync = result;
                lastErrorCode = errorCode;
                lastTag = tag;
                lastValue = value;
                
                if(result)
                {
                    // The list stored the account's folders with its rows: reload them, then tell
                    // the folder observers (the drawer) that the list changed.
                    req.getAccount().loadFoldersAsync(session.getContext(), new Account.AccountListener() {
                        public void onAccountReady(Account account) {
                            session.getContext().getContentResolver().notifyChange(MailProviderContract.FolderColumns.contentUri, null);
                        }
                    });
                }
                
                // Folder labels returned with a successful list are saved as cards for the
                // account.
                if(result && ((GetMessageListCommand)req).getFolderLabels() != null)
                {
                    session.saveCards(((GetMessageListCommand)req).getFolderLabels(), req.getAccountId());
                }
                
                // When sync is allowed, the listed messages' bodies are requested on a new thread.
                // With the collection flag set, the unread counts per conversation are then
                // checked on another new thread.
                if(result && session.allowsSync())
                {
                    List<Pair<String, Integer>> pairs = ((GetMessageListCommand)req).getMessagePairs();
                    if(pairs.size() > 0)
                    { 
                        requestMessages(pairs, req.getAccountId(), false, false);
                        
                        if(session.hasAccountCollectionFlag())
                        {                       
                            requestListByCid(((GetMessageListCommand) req).getUnreadCounts(), req.getAccount(), false);
                        }
                    }
                }
                
                // The inbox entry is removed after every list result, success or failure, so the
                // next preloadInbox call for this account can issue a new list.
                if(inboxRequests.containsKey(req.getAccount().getAccountId()))
                {
                    inboxRequests.remove(req.getAccount().getAccountId());                  
                }         
                
                if (listener != null)
                {
                    listener.onResult(req, result, errorCode, tag, value);
                }
                
                break;
              
            case 82:
                if(listener != null)
                {
                    listener.onResult(req, result, errorCode, tag, value);
                }
                
                break;
        }
    }

    /**
     * Does nothing for a null message. Otherwise the ICS request runs through the session's own
     * command queue and not through CommandQueue.enqueue, and its result returns to this helper.
     */
    void dispatchSelectedMessage(final Account account, final DraftInfo message)
    {
        if(message != null)
        {
            GetIcsDataCommand req = new GetIcsDataCommand(LazyLoaderHelper.this, account, message);
            session.getCommandQueue().execute(req, false);
        }
    }
    
    /**
     * Starts one inbox list request per account. A request already in inboxRequests makes this a
     * no-op until its result clears the entry. The list starts at 0, and its size comes from
     * folder_max_number_of_messages_to_retrieve. The account's mail info (GetMailInfo) is fetched
     * with it.
     */
    public void preloadInbox(Account account, boolean force)
    {
        // A null account or a null inboxRequests map makes this return at once.
        if(account == null)
            return;
        
        if(inboxRequests == null)
            return;
        
        if(!inboxRequests.containsKey(account.getAccountId()) )
        {
            Logger2.debug("LazyLoaderHelper", "Pre loading inbox");
            GetMessageListCommand req = new GetMessageListCommand(this, "Inbox", account, 0L,
                                    session.getContext().getResources().getInteger(R.integer.folder_max_number_of_messages_to_retrieve),
                            false, force, true, 0, null, null);                
            
            // The entry is stored before the command is queued, so a result that arrives quickly
            // finds it and removes it.
            inboxRequests.put(account.getAccountId(), req); 
            CommandQueue.enqueue(session.getContext(), req);
            // The account's send addresses (aliases) with its name and mail authority, for compose's From.
            CommandQueue.enqueue(session.getContext(), new GetMailInfoCommand(this, account, false));
        }        
    }
    
    
    /**
     * Offline calls do nothing. Online, all the given cids go into one command whose result comes
     * back to this helper.
     */
    public void requestMessageLists(final Account account, final List<String> cids)
    {
       if(session.isOnline())
       {
           ListCardThreadMessagesCommand cmd = new ListCardThreadMessagesCommand(LazyLoaderHelper.this, account, cids, false);
           CommandQueue.enqueue(session.getContext(), cmd);
       }
    }
    
}
