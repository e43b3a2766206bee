/*
 * Holds a tagged template value, either a literal bool, int, double or string, a function pointer,
 * or a variant path, and converts it on demand against a JSON object. Pointers evaluate their
 * function on each read and convert that result, and variants treat the payload as a dot path
 * looked up in the JSON. Missing keys and unparsable strings come back as null, 0, 0.0 or false
 * rather than as errors, and the selector functions rely on the empty default Value reading this
 * way.
 */
package cn.fensadex.download;

import java.util.Locale;

import org.json.JSONObject;

public class Value {
    /**
     * The type tag decides how payload is cast in every getter; promoteToVariant is the only
     * change to it after construction.
     */
    private ValueType type;
    /**
     * A boxed Integer, Double or Boolean, a String or a Function matching the tag; a null payload
     * makes every getter return its empty result.
     */
    private Object payload;

    /**
     * An empty string-typed Value with a null payload, used as the default branch by the selector
     * functions; it reads as null, 0, 0.0 and false.
     */
    public Value() {
        this.type = ValueType.T_STRING;
    }

    public Value(double n) {
        this.type = ValueType.T_DOUBLE;
        this.payload = n;
    }

    public Value(int n) {
        this.type = ValueType.T_INT32;
        this.payload = n;
    }

    public Value(Function f) {
        this.type = ValueType.T_POINTER;
        this.payload = f;
    }

    public Value(String s) {
        this.type = ValueType.T_STRING;
        this.payload = s;
    }

    public Value(boolean b) {
        this.type = ValueType.T_BOOL;
        this.payload = b;
    }

    /**
     * Walks a dot path down nested objects and returns the final key's string, or null when a key
     * is absent or not an object; "a.b" reads obj.a and then its b.
     */
    private String resolveString(JSONObject obj, String path) {
        String v = null;
        if (obj != null && path != null && path.length() >= 1) {
            int dot = path.indexOf('.');
            try {
                // With no dot, or a dot at index 0, the whole path is used as a single key, so
                // ".x" looks up the literal key ".x".
                if (dot < 1) {
                    v =  obj.getString(path);
                } else {
                    String seg = path.substring(0, dot);
                    if (seg.length() >= 1) {
                        JSONObject so = obj.getJSONObject(seg);
                        if (so != null) {
                            v = resolveString(so, path.substring(dot + 1));
                        }
                    }
                }
            } catch (Exception e) { }
        }
        return v;
    }

    /**
     * Works like resolveString but returns the raw value, and the segment SELF stays on the
     * current object, so "SELF.x" reads x from root itself.
     */
    private Object resolvePath(JSONObject root, String path) {
        Object v = null;
        if (root != null && path != null && path.length() >= 1) {
            int dot = path.indexOf('.');
            try {
                if (dot < 1) {
                    v =  root.get(path);
                } else {
                    String seg = path.substring(0, dot);
                    if (seg.length() >= 1) {
                        JSONObject obj = root;
                        if (!seg.equals("SELF")) {
                            obj = root.getJSONObject(seg);
                        }
                        if (obj != null) {
                            v = resolvePath(obj, path.substring(dot + 1));
                        }
                    }
                }
            } catch (Exception e) { }
        }
        return v;
    }

    /**
     * Only pointers and variants resolve here; literal types, a null payload or a null object give
     * null.
     */
    public Object evaluate(JSONObject obj) {
        if (this.payload == null || obj == null || this.type == ValueType.T_BOOL
            || this.type == ValueType.T_INT32 || this.type == ValueType.T_DOUBLE
            || this.type == ValueType.T_OBJECT || this.type == ValueType.T_STRING) {
            return null;
        }

        // T_POINTER or T_VARIANT
        String path = null;
        if (this.type == ValueType.T_POINTER) {
            // A pointer's function result is itself read as a path, so a function yielding "a.b"
            // fetches root.a.b.
            Value fv = ((Function)payload).evaluate(obj);
            if (fv == null) {
                return null;
            }
            path = fv.getString(obj);
            if (path == null) {
                return null;
            }
        } else {
            path = (String)this.payload;
        }
        return resolvePath(obj, path);
    }

    /**
     * Turns a string literal into a path lookup; other types are left as they are, and a second
     * call changes nothing.
     */
    public void promoteToVariant() {
        if (this.type == ValueType.T_STRING) {
            this.type = ValueType.T_VARIANT;
        }
    }

    /**
     * This value's type picks the conversion applied to other: bools, ints and doubles compare
     * after converting other, objects need the same reference, and string-like kinds compare text,
     * with both null counting as equal.
     */
    public boolean isEqualTo(Value other, JSONObject obj) {
        boolean equal = true;
        if (this.type == ValueType.T_BOOL) {
            equal = ((boolean)this.payload == other.getBoolean(obj));
        } else if (this.type == ValueType.T_INT32) {
            // An int 3 matches the string "3" because getInt parses it, but not "3.0", whose parse
            // fails and reads as 0.
            if (((int)this.payload) != other.getInt(obj)) {
                equal = false;
            }
        } else if (this.type == ValueType.T_OBJECT) {
            if (other.type != ValueType.T_OBJECT
                || this.payload != other.payload) {
                equal = false;
            }
        } else if (this.type == ValueType.T_DOUBLE) {
            if (((double)this.payload) != other.getDouble(obj)) {
                equal = false;
            }
        } else {
            // may be T_STRING, T_POINTER or T_VARIANT
            String lhs = null;
            if (this.payload != null) {
                if (this.type == ValueType.T_POINTER) {
                    Value fv = ((Function)this.payload).evaluate(obj);
                    lhs = (null != fv) ? fv.getString(obj) : null;
                } else if (this.type == ValueType.T_STRING) {
                    lhs = (String)this.payload;
                } else {
                    // A variant without an object leaves lhs null, which then equals only a null
                    // rhs.
                    if (null != obj) {
                        String path = (String)this.payload;
                        lhs = resolveString(obj, path);
                    }
                }
            }
            String rhs = other.getString(obj);
            if (lhs == null) {
                if (rhs != null) {
                    equal = false;
                }
            } else {
                if (rhs == null) {
                    equal = false;
                } else {
                    if (!lhs.equals(rhs)) {
                        equal = false;
                    }
                }
            }
        }
        return equal;
    }

    /**
     * Converts to text: bools and ints by concatenation, objects as "object", pointers through
     * their function's result, and variants through a path lookup when the object has at least one
     * key.
     */
    public String getString(JSONObject obj) {
        if (this.payload == null) {
            return null;
        } else if (this.type == ValueType.T_BOOL) {
            return "" + (boolean)this.payload ;
        } else if (this.type == ValueType.T_INT32) {
            return "" + (int)this.payload;
        } else if (this.type == ValueType.T_DOUBLE) {
            // Doubles always show two decimals in US format, so 3.14159 gives "3.14" and 2.0 gives
            // "2.00".
            return String.format(Locale.US, "%.2f", (double)this.payload);
        } else if (this.type == ValueType.T_OBJECT) {
            return "object";
        } else if (this.type == ValueType.T_POINTER) {
            Value v = ((Function)this.payload).evaluate(obj);
            return (null == v) ? null : v.getString(obj);
        } else if (this.type == ValueType.T_STRING) {
            return (String)this.payload;
        } else {
            // may be T_VARIANT
            if (null != obj && obj.length() >= 1) {
                String path = (String)this.payload;
                try {
                    return resolveString(obj, path);
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Converts to double: bools as 1.0 or 0.0, pointers through their result, and strings and
     * variants by Double.parseDouble, with any parse failure or missing path giving 0.0.
     */
    public double getDouble(JSONObject obj) {
        double v = 0.0;
        if (this.payload == null) {
            return v;
        }
        if (this.type == ValueType.T_BOOL) {
            return (boolean)this.payload ? 1.0 : 0.0;
        } else if (this.type == ValueType.T_INT32) {
            return (int)this.payload;
        } else if (this.type == ValueType.T_DOUBLE) {
            return (double)this.payload;
        } else if (this.type == ValueType.T_OBJECT) {
            return v;
        } else if (this.type == ValueType.T_POINTER) {
            Value r = ((Function)this.payload).evaluate(obj);
            if (null != r) {
                v = r.getDouble(obj);
            }
            return v;
        } else {
            // may be T_STRING or T_VARIANT
            try {
                String s;
                if (this.type == ValueType.T_STRING) {
                    s = (String)this.payload;
                } else {
                    if (null == obj || obj.length() < 1) return v;
                    String path = (String)this.payload;
                    s = resolveString(obj, path);
                    if (null == s) {
                        return v;
                    }
                }
                v = Double.parseDouble(s);
            } catch (Exception e) {
                v = 0.0;
            }
            return v;
        }
    }

    /**
     * Converts to int with the same shape as getDouble; strings go through Long.parseLong and then
     * a cast, so "4294967297" keeps its low 32 bits and yields 1, while "3.5" fails to parse and
     * yields 0.
     */
    public int getInt(JSONObject obj) {
        int v = 0;
        if (this.payload == null) {
            return v;
        }
        if (this.type == ValueType.T_BOOL) {
            return (boolean)this.payload ? 1 : 0;
        } else if (this.type == ValueType.T_INT32) {
            return (int)this.payload;
        } else if (this.type == ValueType.T_DOUBLE) {
            // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
            return (int)((double)this.payload);
        } else if (this.type == ValueType.T_OBJECT) {
            return v;
        } else if (this.type == ValueType.T_POINTER) {
            Value r = ((Function)this.payload).evaluate(obj);
            if (null != r) {
                v = r.getInt(obj);
            }
            return v;
        } else {
            // may be T_STRING or T_VARIANT
            try {
                String s = null;
                if (this.type == ValueType.T_STRING) {
                    s = (String)this.payload;
                } else {
                    if (null == obj || obj.length() < 1) return v;
                    String path = (String)this.payload;
                    s = resolveString(obj, path);
                    if (null == s) {
                        return v;
                    }
                }
                v = (int)Long.parseLong(s);
            } catch (Exception e) {
                v = 0;
            }
            return v;
        }
    }

    /**
     * Converts to boolean: nonzero ints, doubles more than a millionth from zero, and any object
     * count as true; pointers convert their function's result.
     */
    public boolean getBoolean(JSONObject obj) {
        boolean v = false;
        if (this.payload == null) {
            return v;
        }
        if (this.type == ValueType.T_BOOL) {
            return (boolean)this.payload;
        } else if (this.type == ValueType.T_INT32) {
            return (int)this.payload != 0;
        } else if (this.type == ValueType.T_DOUBLE) {
            double d = (double)this.payload;
            return d > 0.000001 || d < -0.000001;
        } else if (this.type == ValueType.T_OBJECT) {
            return true;
        } else if (this.type == ValueType.T_POINTER) {
            Value r = ((Function)this.payload).evaluate(obj);
            if (null != r) {
                v = r.getBoolean(obj);
            }
            return v;
        } else {
            // may be T_STRING or T_VARIANT
            if (null == obj || obj.length() < 1) {
                // Unlike the other getters, even a literal string needs a non-empty object here;
                // without one the result is false.
                return v;
            } else {
                String s;
                if (this.type == ValueType.T_STRING) {
                    s = (String)this.payload;
                } else {
                    String path = (String)this.payload;
                    s = resolveString(obj, path);
                    if (null == s) {
                        return v;
                    }
                }
                // Only "0" and "false" read as false, so an empty string or "no" reads as true.
                return !(s.equals("0") || s.equals("false"));
            }
        }
    }
}
