/*
 * Plain holder for a url string with start and end ints; it has no methods.
 */
package com.velrodex.sms;

class UrlMatch
{
    int start;
    int end;
    String url;
}
