/*
 * Holds the set of keys changed by a config update. It rejects a null set with
 * NullPointerException, stores the set as given without copying it, and is equal to any
 * ConfigUpdate whose key set is equal.
 */
package remoteconfig;

import java.util.Set;

final class ConfigUpdateImpl extends ConfigUpdate {
   private final Set updatedKeys;

   ConfigUpdateImpl(Set updatedKeys) {
      if (updatedKeys != null) {
         this.updatedKeys = updatedKeys;
      } else {
         throw new NullPointerException("Null updatedKeys");
      }
   }

   @Override
   public Set getUpdatedKeys() {
      return this.updatedKeys;
   }

   @Override
   public boolean equals(Object o) {
      boolean result;
      if (o == this) {
         result = true;
      } else if (o instanceof ConfigUpdate) {
         ConfigUpdate other = (ConfigUpdate)o;
         result = this.updatedKeys.equals(other.getUpdatedKeys());
      } else {
         result = false;
      }

      return result;
   }

   @Override
   public int hashCode() {
      // XOR with the constant 1000003 keeps the result determined by the key set alone, so equal
      // sets give equal hashes.
      return this.updatedKeys.hashCode() ^ 1000003;
   }

   @Override
   public String toString() {
      return (new StringBuilder(38)).append("ConfigUpdate{updatedKeys=").append(this.updatedKeys).append("}").toString();
   }
}
