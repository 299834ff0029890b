/*
 * Wraps a reflective Type in a form fit for map keys. The constructor rejects null, canonicalizes
 * the type through Gson's internal helpers and caches its raw class and hash. Equality compares
 * the canonical types structurally, so two keys built separately for the same generic type are
 * equal.
 */
package util.type;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public class TypeKey {
	final Type type;
	final Class rawType;
	final int hash;

	TypeKey(Type paramType) {
	     this.type = $Gson$Types.canonicalize((Type)$Gson$Preconditions.checkNotNull(paramType));
	     this.rawType = $Gson$Types.getRawType(this.type);
	     // The hash is computed once here, which is safe because the canonical type never changes
	     // after construction.
	     this.hash = this.type.hashCode();
	}

	public static TypeKey of(Class paramClass)  {
	     return new TypeKey(paramClass);
	}

	public static TypeKey of(Type paramType) {
	     return new TypeKey(paramType);
	}

	public final Class getRawType() {
	        return this.rawType;
	}

	public final Type getType() {
	        return this.type;
	}

	@Override
	public final boolean equals(Object paramObject) {
	        return (paramObject instanceof TypeKey) && ($Gson$Types.equals(this.type, ((TypeKey)paramObject).type));
	}

	@Override
	public final int hashCode() {
	        return this.hash;
	}

	@Override
	public final String toString() {
	        return $Gson$Types.typeToString(this.type);
	}

}
