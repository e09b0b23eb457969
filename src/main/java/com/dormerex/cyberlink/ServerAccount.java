/*
 * Holds a server string and an account string as public fields.
 */
package com.dormerex.cyberlink;

class ServerAccount
{
    public String Server;
    public String Account;
}
