/*
 * Stand-in for the maker's native map engine: its licence natives. The stand-in has no
 * licence algorithm and makes no key: every check refuses.
 * H87Djf3h8rW2JXM0 returns a non-empty "expected code" that holds line breaks and a control
 * character and is not 32 characters long, so it never equals a code read from a file line
 * (readLine), a typed code (ActivationActivity requires 32 characters) or an empty code.
 */
#include "common.h"

JS(jboolean, android_tools_TeltelioTools, BBiVLKxZNAx7SmcM)
{
	return JNI_FALSE;
}

JS(jboolean, android_tools_TeltelioTools, HMlCuLHjIPqX1XFO, jstring code)
{
	return JNI_FALSE;
}

JS(jstring, android_tools_TeltelioTools, H87Djf3h8rW2JXM0, jstring ver)
{
	return jstr(env, "\r\n\001");
}
