/*
 * Tags which kind of payload a Value holds, selecting how its getters convert it.
 */
package cn.fensadex.download;

enum ValueType {
    T_BOOL,
    T_INT32,
    T_DOUBLE,
    T_POINTER,
    T_OBJECT,
    T_STRING,
    T_VARIANT
}
