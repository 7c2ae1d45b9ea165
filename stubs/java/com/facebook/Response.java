// Stand-in for the Facebook SDK's Graph response; its callers read nothing from it.
package com.facebook;

public class Response {
}
