/*
 * Thirteen public String fields for one chat row, all null until assigned.
 */
package com.netease.gameservice.model;

/*
 * 论坛chat的每一条
 */
public class ForumChatCellItem {

    public String isNew, subject, dateLine, message, delStatus, pmId, dateRange, date, related, fromAppId;
    public String messageFrom, messageFromId, messageToId;

}
