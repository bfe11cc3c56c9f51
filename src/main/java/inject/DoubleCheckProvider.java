/*
 * Caches the first value the wrapped Provider returns and gives it back on every later get(),
 * using double-checked locking over volatile fields. A private sentinel marks the empty cache, so
 * a null result is cached like any other.
 */
package inject;

import java.util.Objects;

import javax.inject.Provider;

public final class DoubleCheckProvider implements Provider {
   private static final Object UNINITIALIZED = new Object();
   private volatile Provider delegate;
   private volatile Object cached;

   private DoubleCheckProvider(Provider delegate) {
      this.cached = UNINITIALIZED;
      this.delegate = delegate;
   }

   public static Provider of(Provider delegate) {
      Objects.requireNonNull(delegate);
      // A provider that is already wrapped is returned unchanged, so wrapping twice adds no second
      // lock layer.
      return (Provider)(delegate instanceof DoubleCheckProvider?delegate: new DoubleCheckProvider(delegate));
   }

   public static Object checkNotRecursive(Object oldValue, Object newValue) {
      if (oldValue == UNINITIALIZED) {
         return newValue;
      } else if (oldValue != newValue) {
         String oldString = String.valueOf(oldValue);
         String newString = String.valueOf(newValue);
         throw new IllegalStateException((new StringBuilder(144 + oldString.length() + newString.length())).append("Scoped provider was invoked recursively returning different results: ").append(oldString).append(" & ").append(newString).append(". This is likely due to a circular dependency.").toString());
      } else {
         return newValue;
      }
   }

   @Override
   public Object get() {
      Object result = this.cached;
      Object uninitialized = UNINITIALIZED;
      if (result == uninitialized) {
         synchronized(this) {
            result = this.cached;
            if (result == uninitialized) {
               result = this.delegate.get();
               // Passes this.cached rather than the old local value. A reentrant get() made from
               // inside delegate.get() on this thread may already have filled the cache, and
               // checkNotRecursive throws if that value is a different object.
               this.cached = checkNotRecursive(this.cached, result);
               // The delegate is released only after success. If delegate.get() threw, both fields
               // keep their values and the next get() retries.
               this.delegate = null;
            }
         }
      }

      return result;
   }
}
