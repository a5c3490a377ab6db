// Stand-in for the Facebook SDK's CallbackManager (not rebuilt): only the type that LoginPage declares.
package com.facebook

/**
 * Declares no methods, unlike the SDK's CallbackManager, which has onActivityResult.
 */
interface CallbackManager
