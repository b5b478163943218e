// Stand-in for the host platform: the save operation, the source of its afterDoOperation.
package kd.bos.entity.operate;

public class Save {
}
