/*
 * Holds an emoji string value and a type string as plain mutable fields, with no validation of
 * either.
 */
package com.velrodex.sms;

public class EmojiEntry {
 private String value;
 private String type;
 public String getValue() {
  return value;
 }
 public void setValue(String value) {
  this.value = value;
 }
 public String getType() {
  return type;
 }
 public void setType(String type) {
  this.type = type;
 }

 
}
