// Stand-in for Google's push service: a received push, which carries nothing here.
package com.google.firebase.messaging;

public class RemoteMessage { }
