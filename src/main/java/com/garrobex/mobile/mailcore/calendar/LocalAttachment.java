/*
 * Describes an attachment kept on the device for upload, or one of remote type carrying a remote
 * id. Every constructor passes its arguments to AttachmentLink with filePath in the url slot, then
 * runs init. init stores the path, gives the instance a new random uuid, settles the size and
 * resets the bytes sent. Callers then update the upload id and progress through setters, and the
 * type decides isRemote.
 */
package com.garrobex.mobile.mailcore.calendar;

import java.io.File;
import java.util.UUID;

public class LocalAttachment extends AttachmentLink {
    
    public static int TYPE_LOCAL = 1;
    public static int TYPE_REMOTE = 2;
    
    private String filePath;
    private String uuid;
    /**
     * Set by init only for the remote type; otherwise it changes only through setUploadId.
     */
    private int uploadId;
    private int progress;
    private int bytesSent;    
    /**
     * Upload attempts so far. A positive count makes init keep the given size instead of reading
     * the file.
     */
    private int attempts = 0;
    private int type = TYPE_LOCAL;
    private String remoteId;

    // Attachment with a known number of upload attempts; a positive count keeps the given size
    public LocalAttachment(int size, String path, String label, String id, boolean isHtml, 
            int uploadId, int accountId, int bytes, String filePath, int attempts, String accountEmail) {
        super(size, path, label, null, id, filePath, isHtml, uploadId, accountId, false, false, null, accountEmail);
        init(size,path,label,id,isHtml,uploadId,bytes,filePath,attempts);
    }
    
    // Attachment of the default local type; its size is read from the file
    public LocalAttachment(int size, String path, String label, String id, boolean isHtml, 
            int uploadId, int accountId, int bytes, String filePath, String accountEmail) {
        super(size, path, label, null, id, filePath, isHtml, uploadId, accountId, false, false, null, accountEmail);
        init(size,path,label,id,isHtml,uploadId,bytes,filePath,0);
    }

    // Attachment of the given type with a remote id
    public LocalAttachment(int size, String path, String label, String id, boolean isHtml, 
            int uploadId, int accountId, int bytes, String filePath, String accountEmail, int type, String remoteId) {
        super(size, path, label, null, id, filePath, isHtml, uploadId, accountId, false, false, null, accountEmail);
        // The attempts argument of initRemote is not used: init always receives 0 from here.
        initRemote(size,path,label,id,isHtml, uploadId,bytes,filePath,0,type, remoteId);
    }

    private void initRemote(int size, String path, String label, String id, boolean isHtml,
            int attachmentID, int bytes, String filePath, int attempts, int type, String remoteId) {
        // The type must be set before init, because init picks the size rule from it.
        this.setType(type);
        this.remoteId = remoteId;
        init(size, path, label, id, isHtml, attachmentID, bytes, filePath, 0);
        
    }

    private void init(int size, String path, String label, String id, boolean isHtml, 
            int uploadId, int bytes, String filePath, int attempts) {
        
        this.filePath = filePath;
        // Each instance gets a fresh uuid, even two built for the same file.
        this.uuid = UUID.randomUUID().toString();
        // Size rules: the remote type keeps the given size, and so does any positive attempts
        // count, e.g. 2. Otherwise the size is the file's length, which File reports as 0 for a
        // missing file. The two non-remote constructors reach init with the default local type.
        if(this.type == TYPE_REMOTE)
        {
          this.size = size;
          this.uploadId = uploadId;
        }
        else if(attempts>0){
            this.size = size;
        } else {
            this.size = (int) new File(this.filePath).length();
        }
        this.progress = uploadId;
        // Every new attachment starts with nothing sent.
        this.bytesSent = 0;
        this.attempts = attempts;

    }

    public String getFilePath() {
        return filePath;
    }
    
    public String getUuid() {
        return uuid;
    }

    public void setUploadId(int uploadId) {
        this.uploadId = uploadId;
    }
    
    public void setProgress(int progress) {
        this.progress = progress;
    }
    
    public int getAttempts() {
        return attempts;
    }
    
    public void setType(int type) {        
      this.type = type;
    }
    
    public int getType() {      
      return type;
    }
    
    public boolean isRemote(){
        return (this.type == TYPE_REMOTE);
    }
    
    public String getRemoteId() {
        return remoteId;
    }
    
    public int getUploadId() {
        return uploadId;
    }
}
