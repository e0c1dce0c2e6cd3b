// Stand-in for Google's User Messaging Platform (UMP) library, which no registry here serves:
// it answers from its input (network, manifest meta-data, debug settings) and shows a plain form.
package com.google.android.ump

class FormError(val errorCode: Int, val message: String)
