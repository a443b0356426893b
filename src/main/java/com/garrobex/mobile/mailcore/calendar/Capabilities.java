package com.garrobex.mobile.mailcore.calendar;

/**
 * The flags of one message. Each flag holds the server key (or messages column) it is read from:
 * seen isSeen, draft isDraft, answered isAnswered, deleted isDeleted, flagged isFlagged,
 * forwarded isForwarded, unread isRead (inverted), official isAOLOffical/isOfficialMail,
 * certified isCertifiedMail, bulk isBulk, goodMail isGoodMail/goodmail, filtered
 * isToFromTopContact, voicemail isVoicemail, fromMe isFromMe/from_me, hasEmbeddedImages
 * hasEmbeddedImages/hasEmbededImages, spam the spam folder, showImages show_images, enableLinks
 * enable_links.
 */
public class Capabilities {
    public boolean seen;
    public boolean draft;
    public boolean answered;
    public boolean deleted;
    public boolean flagged;
    public boolean forwarded;
    public boolean unread;
    public boolean official;
    public boolean certified;
    public boolean bulk;
    public boolean goodMail;
    public boolean filtered;
    public boolean voicemail;
    public boolean fromMe;
    public boolean hasEmbeddedImages;
    public boolean spam;
    public boolean showImages;
    public boolean enableLinks;

    public boolean isSeen() {
        return seen;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public boolean isOfficial() {
        return official;
    }

    public boolean isCertified() {
        return certified;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public boolean hasEmbeddedImages() {
        return hasEmbeddedImages;
    }

    public boolean isGoodmail() {
        return goodMail;
    }

    public boolean isShowImages() {
        return showImages;
    }

    public boolean isLinksEnabled() {
        return enableLinks;
    }

    /**
     * Clears every flag.
     */
    public void reset() {
        seen = draft = answered = deleted = flagged = forwarded = unread = official = certified = false;
        bulk = goodMail = filtered = voicemail = fromMe = hasEmbeddedImages = spam = showImages = enableLinks = false;
    }
}
