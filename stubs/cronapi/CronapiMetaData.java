// Stand-in for the host platform's cronapi API: the mark on the functions that its apps call.
package cronapi;

public @interface CronapiMetaData {
}
