/*
 * Application subclass with no behaviour beyond the framework default.
 */
package com.ralreza.app

import android.app.Application

class RalreZaApplication : Application()
