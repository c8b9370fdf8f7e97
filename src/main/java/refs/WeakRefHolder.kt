/*
 * Wraps one weak reference, whose referent may be cleared at any time.
 */
package refs

import java.lang.ref.WeakReference

class WeakRefHolder(val reference: WeakReference<*>)
