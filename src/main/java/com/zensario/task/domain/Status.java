package com.zensario.task.domain;

/**
 * Lifecycle states; supportRequest allows a request only from OPENED or REJECTED.
 */
public enum Status{
  OPENED,
  CLOSED,
  REQUESTED,
  APPROVED,
  REJECTED;
  public final boolean supportRequest(){
    if(this==Status.OPENED||this==Status.REJECTED){
      return true;
    }
    return false;
  }
}
