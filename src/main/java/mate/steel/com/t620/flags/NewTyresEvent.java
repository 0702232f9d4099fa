package mate.steel.com.t620.flags;

/**
 * 收到轮胎个数，新的一组轮胎数据即将到来
 */
public class NewTyresEvent {
}
