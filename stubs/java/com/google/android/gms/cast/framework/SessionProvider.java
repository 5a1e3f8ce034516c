// Stand-in for Google Cast framework (com.google.android.gms.cast.framework.SessionProvider,
// play-services-cast-framework): a provider of non-Cast sessions. The app adds none, so only the
// type is here.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
