/*
 * Holds fixed one- and two-byte arrays as interface constants, which Java makes implicitly public,
 * static and final.
 */
package mate.steel.com.t620.utils;

// 命令字节
public interface CommandCodes {
    byte[] cmdC = {99 , 0} ;
    byte[] cmdB = {98 , 0} ;
    byte[] cmdF = {102 , 0} ;
    byte[] cmdFMinus = {102, -1} ;
    byte[] cmdG = {103 , 0} ;
    byte[] cmdHFifteen = {104 , 15} ;
    byte[] cmdQ = {113} ;
    byte[] cmdH = {104} ;
    byte[] cmdSeventeen = {17} ;
}
