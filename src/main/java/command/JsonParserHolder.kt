/*
 * Shares one Gson JsonParser instance across the package as parser.
 */
package command

import com.google.gson.JsonParser

val parser = JsonParser()
