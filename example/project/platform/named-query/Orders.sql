SELECT id, region, amount FROM orders ORDER BY id
