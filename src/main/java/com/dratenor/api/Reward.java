/*
 * Holds a reward's URL and the connection id stored with it; both stay null until their setters
 * run.
 */
package com.dratenor.api;

class Reward {

  private String mUrl;
  private String mConnectionId;
  
  public Reward() 
  {
    
  }

  String getUrl() {
    return mUrl;
  }
  
  void setUrl(String url) {
    mUrl = url;
  }
  
  String getConnectionId() {
    return mConnectionId;
  }
  
  void setConnectionId(String key) {
    mConnectionId = key;
  }
}
