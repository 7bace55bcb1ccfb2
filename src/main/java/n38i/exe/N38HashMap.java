package n38i.exe;

import java.util.HashMap;

// Cache de dominios (por uid de dominio o por IP)
public class N38HashMap extends HashMap {
}
