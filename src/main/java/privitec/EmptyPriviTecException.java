/*
 * IOException subtype that always carries the fixed message "empty TM key error".
 */
package privitec;

import java.io.IOException;

public class EmptyPriviTecException extends IOException {
    public EmptyPriviTecException() {
        super("empty TM key error");
    }
}
