/*
 * Pairs a method type with an optional option value and validates the option's type when the
 * object is built. The allowed types come from the descriptor registered for the method in
 * MethodRegistry.descriptors.
 */
package app.youtube;

import java.util.Objects;
import java.util.stream.Stream;

public final class MethodOption {
   public final MethodType method;
   public final Object option;

   public MethodOption(MethodType method, Object option) {
      this.method = method;
      this.option = option;

      // A null option skips validation. Otherwise OptionMatcher with mode 0 must match at least
      // one of the descriptor's optionTypes, or construction fails with IllegalArgumentException.
      if (option != null) {
         boolean supported = Stream.of(((MethodDescriptor)MethodRegistry.descriptors.get(method)).optionTypes)
            .anyMatch(new OptionMatcher(option, 0));
         if (!supported) {
            String s = "The " + method + " method doesn't support options of type " + String.valueOf(option.getClass());
            throw new IllegalArgumentException(s);
         }
      }
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) return true;
      else if (obj != null) {
         Class c = obj.getClass();

         // An exact class match is required; since the class is final, no subclass instance can be
         // compared.
         if (MethodOption.class == c) {
            MethodOption m = (MethodOption)obj;
            return Objects.equals(method, m.method) && Objects.equals(option, m.option);
         }
      }
      return false;
   }

   @Override
   public final int hashCode() {
      // The hash uses only method, which stays consistent with equals because equal objects share
      // method. Pairs that differ only in option share a hash.
      return (method == null) ? 0 : method.hashCode();
   }
}
