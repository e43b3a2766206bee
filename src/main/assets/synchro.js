{
	"version": 1,
	"tables": [
		{"table": "orders", "type": "update", "primary": "id",
			"many": [{"table": "order_items", "column": "order_id", "orderby": "id"}]},
		{"table": "notices", "type": "download", "primary": "id"},
		{"table": "regions", "type": "fulldown", "primary": "id"}
	]
}
