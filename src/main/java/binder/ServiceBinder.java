package binder;

import android.os.Binder;

// Handed by AltSrvc to whoever binds to it.
public class ServiceBinder extends Binder {
}
