/*
 * Models one chat message between client and driver, read from and written to JSON through Gson,
 * where only the annotated fields map to keys. Identity is the numeric id alone, so equality and
 * hashing ignore text, time and status.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Chat message that contains message ID, sender type, time, and its text.
 */
@Keep
public class ChatMessage {

  @Keep
  public enum Status {
    DELIVERED, READ, SENDING, ERROR
  }

  /**
   * An id of zero marks a message the server has not numbered yet, as set by the text-only
   * constructor.
   */
  public static final long NO_ID = 0;

  @Expose
  @SerializedName("id")
  private long id;     // ID of chat message
  @Expose
  @SerializedName("sender_type")
  private SenderType senderType;    // Sender's type
  @Expose
  @SerializedName("receiver_type")
  private SenderType receiverType;    // Receiver's type
  @Expose
  @SerializedName("text")
  private String text;    // Chat message's text
  @Expose
  @SerializedName("time")
  private String time;    // Time when message was received or sent
  private Status status;

  /**
   * Builds an outgoing draft: sender, receiver, time and status stay null, so isUnread reports
   * false until a status is set.
   */
  public ChatMessage(String text) {
    this.id = NO_ID;
    this.text = text;
  }

  public ChatMessage(long id,
                     SenderType senderType,
                     SenderType receiverType,
                     String text,
                     String time,
                     Status status) {
    this.id = id;
    this.senderType = senderType;
    this.receiverType = receiverType;
    this.text = text;
    this.time = time;
    this.status = status;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ChatMessage that = (ChatMessage) o;
    // Only ids are compared, so two drafts still holding NO_ID are equal to each other even with
    // different text.
    return getId() == that.getId();
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int by XOR of its high and low halves, matching equals, which
    // also uses only the id.
    return (int) (id ^ (id >>> 32));
  }

  public long getId() {
    return id;
  }

  public SenderType getReceiverType() {
    return receiverType;
  }

  public SenderType getSenderType() {
    return senderType;
  }

  public Status getStatus() {
    return status;
  }

  public String getText() {
    // Returns the text with leading and trailing whitespace removed, while toString shows the raw
    // stored text.
    return text.trim();
  }

  public String getTime() {
    return time;
  }

  public boolean isUnread() {
    // A null status counts as read; DELIVERED, SENDING and ERROR all count as unread.
    return (status != null && status != Status.READ);
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setReceiverType(SenderType receiverType) {
    this.receiverType = receiverType;
  }

  public void setSenderType(SenderType senderType) {
    this.senderType = senderType;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public void setTime(String time) {
    this.time = time;
  }

  @Override
  public String toString() {
    return "ChatMessage{" +
        "id=" + id +
        ", senderType=" + senderType +
        ", receiverType=" + receiverType +
        ", text='" + text + '\'' +
        ", time='" + time + '\'' +
        ", status=" + status +
        '}';
  }

  // ========================================================================================
  //                                 Types
  @Keep
  public enum SenderType {
    /**
     * Gson reads and writes these constants as the lowercase strings "client" and "driver".
     */
    @SerializedName("client")
    CLIENT,
    @SerializedName("driver")
    DRIVER
  }

  //                                END #Types#
  // ========================================================================================
  //                                  Constants
  public static final String LOCATION_MSG_DETECT = "###\\{\"coords\":\\[([\\d,.\\s-]*)\\]\\}###";

  //                              END #Constants#
  // ========================================================================================
}
